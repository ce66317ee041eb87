/* Stand-in for Tencent's open SDK (see Tencent): an error answer. */
package com.tencent.tauth;

public class UiError {
	/** errorDetail */
	public String b;

	public UiError(String detail) {
		b = detail;
	}
}
