/*
 * Checked exception that carries no message or fields of its own.
 */
package com.common.apiutil.nfc.exception;

public class NotInitWalletException extends Exception {

}
