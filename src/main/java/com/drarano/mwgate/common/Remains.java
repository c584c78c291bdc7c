/*
 * Balance query result. A no-argument instance reports ERROR_310006 until setResult is called, so
 * one left unfilled reads as a failure, while the int constructor carries another code. chargetype
 * and balance default to 0, and money defaults to null.
 */
package com.drarano.mwgate.common;

/**
 * 剩余金额或条数
 */
public class Remains {
	/** 0为成功,否则为错误码 */
	private int result = StaticValue.ERROR_310006;
	/** 计费类型 */
	private int chargetype;
	/** 剩余条数 */
	private int balance;
	/** 剩余金额 */
	private String money;

	public Remains() {
	}

	public Remains(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getChargetype() {
		return chargetype;
	}

	public void setChargetype(int chargetype) {
		this.chargetype = chargetype;
	}

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}
}
