/*
 * Closed set of economy events: balance, item sale, item purchase and payment. Each reports a
 * fixed snake_case type string. The sealed permits list lets a switch over these events be
 * exhaustive.
 */
package dev.bribeza.astrolabe.collect;

import java.math.BigDecimal;

public sealed interface NormalizedGameEvent permits
        NormalizedGameEvent.Balance,
        NormalizedGameEvent.ItemSale,
        NormalizedGameEvent.ItemPurchase,
        NormalizedGameEvent.Payment {
    String type();

    enum SaleChannel { ADMIN_SHOP, CHEST_SHOP }

    record Balance(BigDecimal coins) implements NormalizedGameEvent {
        @Override public String type() { return "balance"; }
    }

    /**
     * For admin shop sales the parser leaves itemName and counterparty null, because that message
     * gives only a quantity and a price.
     */
    record ItemSale(SaleChannel channel, int quantity, String itemName,
                    String counterparty, BigDecimal coins) implements NormalizedGameEvent {
        @Override public String type() { return "item_sale"; }
    }

    record ItemPurchase(int quantity, String itemName, String counterparty,
                        BigDecimal coins) implements NormalizedGameEvent {
        @Override public String type() { return "item_purchase"; }
    }

    record Payment(String counterparty, BigDecimal coins, boolean outgoing)
            implements NormalizedGameEvent {
        /**
         * One record covers both directions; outgoing picks "payment_sent" or "payment_received".
         */
        @Override public String type() {
            return outgoing ? "payment_sent" : "payment_received";
        }
    }
}
