package org.dorlaria.up2u;

/**
 * One item of a card: its name and amount, and for the checkout dialog its unit. The getters are
 * typed so that they give String and Integer even where the class is used raw.
 */
public class ItemEntry<K, V> {
    private final String msName;
    private final Integer miAmount;
    private final String msUnit;

    public ItemEntry(String name, Integer amount) {
        this(name, amount, null);
    }

    public ItemEntry(String name, Integer amount, String unit) {
        msName = name;
        miAmount = amount;
        msUnit = unit;
    }

    public String getName() {
        return msName;
    }

    public Integer getAmount() {
        return miAmount;
    }

    public String getUnit() {
        return msUnit;
    }
}
