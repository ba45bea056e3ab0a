// Stand-in for Huawei ML Kit: CountryCodeHelper, the country the device is in (SIM, then network, then locale).
package com.huawei.hms.ml.grs;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public final class CountryCodeHelper {
    private static final CountryCodeHelper INSTANCE = new CountryCodeHelper();

    private volatile String countryCode = "";

    public static CountryCodeHelper getInstance() {
        return INSTANCE;
    }

    /** Looks the country up again; useVendorCountry has no vendor setting to read here. */
    public CountryCodeHelper prepare(Context context, boolean useVendorCountry) {
        String code = null;
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                code = tm.getSimCountryIso();
                if (TextUtils.isEmpty(code)) {
                    code = tm.getNetworkCountryIso();
                }
            }
        }
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        countryCode = code == null ? "" : code.toUpperCase(Locale.ROOT);
        return this;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
