// Stand-in for the Razer Gold payment channel that KGPaymentFactory creates by name (not in this
// tree): it leaves every order unpaid, as UnpaidPayment says.
package com.lorlabex.payment.razer;

import com.lorlabex.payment.UnpaidPayment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KGPayRazer extends UnpaidPayment {

    /** Every message that a channel of this class was sent, oldest first. */
    public static final List<JSONObject> MESSAGES = new ArrayList<>();

    public KGPayRazer() {
        super("razer", MESSAGES);
    }
}
