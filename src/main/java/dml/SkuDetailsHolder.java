/*
 * Copies product data from either Play Billing ProductDetails or the older SkuDetails into one
 * plain holder, so callers use the same getters whichever API produced it. Prices arrive in micros
 * and are divided by microsPerUnit.
 */
package dml;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

public class SkuDetailsHolder
{
    private String sku;
    private String title;
    private String description;
    private String price;
    private String currencyCode;
    private double priceAmount;
    private final double microsPerUnit = 1000000.0;

    /**
     * Only for one-time products: getOneTimePurchaseOfferDetails is null for subscriptions, and
     * this constructor would then throw NullPointerException.
     */
    public SkuDetailsHolder(ProductDetails details)
    {
        this.sku = details.getProductId();
        this.title = details.getTitle();
        this.description = details.getDescription();

        this.price = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        this.currencyCode = details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        // For example, 1,990,000 micros / 1,000,000 gives 1.99 in the currency of currencyCode.
        this.priceAmount = details.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / microsPerUnit;
    }

    public SkuDetailsHolder(SkuDetails details)
    {
        this.sku = details.getSku();
        this.title = details.getTitle();
        this.description = details.getDescription();

        // price is the display string already formatted by the store, while priceAmount is the
        // numeric value.
        this.price = details.getPrice();
        this.currencyCode = details.getPriceCurrencyCode();
        this.priceAmount = details.getPriceAmountMicros() / microsPerUnit;
    }

    public String getSku()
    {
        return sku;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getPrice()
    {
        return price;
    }

    public String getCurrencyCode()
    {
        return currencyCode;
    }

    public double getPriceAmount()
    {
        return priceAmount;
    }
}
