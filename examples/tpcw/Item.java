package tpcw;

/**
 * The domain object of the example application: a book on sale.
 */
public class Item {

    private String title;
    private int stock;

    public Item(String title, int stock) {
        this.title = title;
        this.stock = stock;
    }

    public int sell(int copies) {
        stock = stock - copies;
        return stock;
    }

    public String describe() {
        return title + " (" + stock + " left)";
    }
}
