/*
 * One checkout row: item name, unit, whole-number quantity and price, edited in place by the
 * adapter.
 */
package org.dorlaria.up2u;

public class ValueItem {
    String item;
    String unit;
    int quantity;
    int price;

    public ValueItem(String item, String unit, int quantity, int price) {
        this.item = item;
        this.unit = unit;
        this.quantity = quantity;
        this.price = price;
    }
}
