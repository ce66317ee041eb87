/* Stand-in for Tencent's open SDK (see Tencent): the answer of a sign-in or share. */
package com.tencent.tauth;

public interface IUiListener {
	/** onCancel */
	void a();

	/** onError */
	void a(UiError error);

	/** onComplete */
	void a(Object response);
}
