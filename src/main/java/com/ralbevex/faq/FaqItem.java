/*
 * Serializable holder for one FAQ entry: a category label, question, answer and display number
 * such as "1.3", all set through setters after the no-argument constructor.
 */
package com.ralbevex.faq;

import java.io.Serializable;

public class FaqItem implements Serializable{
	public FaqItem() {
	}

	private String type;
	private String question;
	private String answer;
	/**
	 * Kept as a string, so a label like "1.10" keeps its exact text.
	 */
	private String number;
	private int position = 0;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

}
