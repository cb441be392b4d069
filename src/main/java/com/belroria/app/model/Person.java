/*
 * Plain data holder for a person's names, email and avatar.
 */
package com.belroria.app.model;

public class Person {

    public String name = "Jordan";
    public String fName;
    public String lName;
    public String email = "jordan@mail.example";
    public String avatar;
}
