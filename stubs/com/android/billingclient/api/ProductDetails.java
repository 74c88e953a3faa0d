// Stand-in for Google Play Billing's ProductDetails (billing 5.x/6.x): a product listed on the
// stand-in store (BillingClient.listProduct). An in-app product has a one-time offer; a
// subscription has one offer with one pricing phase.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimeOffer;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    ProductDetails(String productId, String productType, String title, String description,
                   String currencyCode, long priceAmountMicros) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        PricingPhase price = new PricingPhase(currencyCode, priceAmountMicros);
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            oneTimeOffer = null;
            // The store can list several offers, each with several pricing phases; here a
            // subscription always gets one offer with one phase, and its offer token is a random
            // UUID made anew for each ProductDetails.
            subscriptionOffers = Collections.singletonList(new SubscriptionOfferDetails(
                    UUID.randomUUID().toString(), new PricingPhases(Collections.singletonList(price))));
        } else {
            oneTimeOffer = new OneTimePurchaseOfferDetails(price);
            subscriptionOffers = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    /** Null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", type=" + productType + ", title=" + title + "}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase price;

        OneTimePurchaseOfferDetails(PricingPhase price) {
            this.price = price;
        }

        public String getPriceCurrencyCode() {
            return price.getPriceCurrencyCode();
        }

        public long getPriceAmountMicros() {
            return price.getPriceAmountMicros();
        }

        public String getFormattedPrice() {
            return price.getFormattedPrice();
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String currencyCode;
        private final long priceAmountMicros;

        PricingPhase(String currencyCode, long priceAmountMicros) {
            this.currencyCode = currencyCode;
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return currencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        /** The price as the store shows it, e.g. "$4.99". */
        public String getFormattedPrice() {
            // The library returns the store's own formatted string; this stub formats it here in
            // Locale.US style, so 4990000 micros in USD gives "$4.99".
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(currencyCode));
            return format.format(priceAmountMicros / 1_000_000.0);
        }
    }
}
