/*
 * Holds one mutable string, read and written through a plain getter and setter.
 */
package in.nic.reggie.shiptracker;

public class Product {

    String products;

    public String getProducts() {
        return products;
    }

    public void setProducts(String products) {
        this.products = products;
    }

}
