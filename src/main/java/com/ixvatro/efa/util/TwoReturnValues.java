package com.ixvatro.efa.util;

/**
 * A pair of values handed back together, e.g. the closest route point and its distance in metres.
 */
public class TwoReturnValues<A, B> {

	public A firstValue;
	public B secondValue;

	public TwoReturnValues(A firstValue, B secondValue) {
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}
}
