package com.hp.eprint.ppl.client.data.application;

import java.util.ArrayList;

/**
 * The files handed on to be printed together, kept by ApplicationData under an id.
 */
public class PrintableDataContext {

    private final int id;
    private ArrayList<PrintableData> printableDataList = new ArrayList<PrintableData>();

    public PrintableDataContext(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public ArrayList<PrintableData> getPrintableDataList() {
        return printableDataList;
    }

    public void setPrintableDataList(ArrayList<PrintableData> printableDataList) {
        this.printableDataList = printableDataList;
    }
}
