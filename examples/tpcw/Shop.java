package tpcw;

import pt.ist.dap.implementation.simple.SimpleContextManager;

/**
 * The example application, doing the host's part: it loads the statistics from the folder given
 * as its argument, sells a book, and stores the statistics and the Markov results there.
 */
public class Shop {

    public static void main(String[] args) {
        SimpleContextManager.setPath(args[0]);
        SimpleContextManager.init();

        System.out.println(new Shop().buy(new Item("Data Access Patterns", 10), 3));

        SimpleContextManager.storeStats();
        SimpleContextManager.writeMarkovToCSV(args[0] + "/markov.csv");
        SimpleContextManager.doMarkovChain();
        SimpleContextManager.writeMarkovMatrixToCSV(args[0] + "/markov_matrix.csv");
    }

    public String buy(Item item, int copies) {
        item.sell(copies);
        return item.describe();
    }
}
