/*
 * Carries a single voucher code string in one final field set at construction.
 */
package com.solreto.models;

public class Voucher {
    final String code;

    public Voucher(String code) {
        this.code = code;
    }
}
