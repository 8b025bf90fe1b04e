/*
 * Serializable serial-line settings (port, baud rate, stop bits, parity, flow control) kept as
 * plain ints, all zero by default, with no range check on any value.
 */
package com.ralbevex.diag.entity;

import java.io.Serializable;

public class SerialConfig implements Serializable{
	private int port = 0;
	public int getBaudRate() {
		return baudRate;
	}
	public void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}
	public int getStopBits() {
		return stopBits;
	}
	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}
	public void setParity(int parity) {
		this.parity = parity;
	}
	private int baudRate = 0;
	private int stopBits = 0;
	private int parity = 0;
	private int flowControl = 0;
}
