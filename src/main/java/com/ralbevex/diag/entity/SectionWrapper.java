/*
 * Non-serializable holder for one DiagSection, fixed at construction since no setter exists.
 */
package com.ralbevex.diag.entity;

public class SectionWrapper {
	private DiagSection section; 
	public SectionWrapper(DiagSection section) {
		this.section = section;
	}
	public DiagSection getSection() {
		return section;
	} 
}
