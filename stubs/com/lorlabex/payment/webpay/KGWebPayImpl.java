// Stand-in for the web checkout payment channel (web_pay, webpay, web_pay_vn) that
// KGPaymentFactory creates by name (not in this tree): it leaves every order unpaid, as
// UnpaidPayment says.
package com.lorlabex.payment.webpay;

import com.lorlabex.payment.UnpaidPayment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KGWebPayImpl extends UnpaidPayment {

    /** Every message that a channel of this class was sent, oldest first. */
    public static final List<JSONObject> MESSAGES = new ArrayList<>();

    public KGWebPayImpl() {
        super("web_pay", MESSAGES);
    }
}
