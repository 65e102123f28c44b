/*
 * Stand-in for the POS vendor SDK type com.common.apiutil.idcard.ReadCallBack (no registry serves
 * the SDK); written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.idcard;

import com.common.entity.IdentityMsg;

/**
 * Result of checkID_IC: the reader looks for an ID card or a contactless (IC) card and reports
 * exactly one of the four outcomes.
 */
public interface ReadCallBack {
    /** An ID card was read. */
    void checkIDSuccess(IdentityMsg identity);

    /** Reading an ID card failed. */
    void checkIDfailed();

    /** A contactless card was read; {@code icData} is its UID as hex. */
    void checkICSuccess(String icData);

    /** No card was found, or the contactless card could not be read. */
    void checkICfailed();
}
