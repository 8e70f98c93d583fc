package com.solreto.models;

/**
 * Error body of a refused news page; it may name the product that grants access.
 */
public class NewsPermissionError extends ApiError {
    private Product product;

    public NewsPermissionError(String body) {
        super(body);
    }

    public boolean hasProduct() {
        return product != null;
    }

    public Product getProduct() {
        return product;
    }
}
