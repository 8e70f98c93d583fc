/*
 * Carries a free-reading request: a magazine id plus subscription number, last name, email,
 * personal number and phone. Note that the constructor takes email fourth, before personal number
 * and phone.
 */
package com.solreto.models;

public class FreeRead {
    private final int magazineId;
    private final String abo;
    private final String lastName;
    private final String personalNumber;
    private final String phone;
    private final String email;

    public FreeRead(int magazineId, String abo, String lastName, String email, String personalNumber, String phone) {
        this.magazineId = magazineId;
        this.abo = abo;
        this.lastName = lastName;
        this.personalNumber = personalNumber;
        this.phone = phone;
        this.email = email;
    }
}
