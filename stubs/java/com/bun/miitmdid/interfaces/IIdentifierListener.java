package com.bun.miitmdid.interfaces;

/** Stand-in for the MSA OAID SDK's callback (see MdidSdkHelper). */
public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
