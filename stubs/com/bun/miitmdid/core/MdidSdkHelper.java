// Stand-in for the device identifier (OAID) SDK and the device's identifier service, which no
// registry serves. It answers the listener at once with the OAID that a run sets in deviceOaid;
// with none set the device reports unsupported.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    public static String deviceOaid;

    public static void InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        final String oaid = deviceOaid;
        IdSupplier supplier = new IdSupplier() {
            public boolean isSupported() {
                return oaid != null && !oaid.isEmpty();
            }

            public String getOAID() {
                return isSupported() ? oaid : "";
            }
        };
        listener.OnSupport(supplier.isSupported(), supplier);
    }
}
