/*
 * A yes/no answer callback; InformationDlg calls yes after its OK button's press animation ends.
 */
package com.galravo.jewelsquest;

public interface IConfirmHandler {
	public void yes();
	public void no();
}
