/*
 * One attendance row stored as plain strings, any of which may be null.
 */
package com.syneza;

public class AttendanceItem {
    public String day_name;
    public String date_in;
    public String entrada;
    public String salida;
    public String bono;
}
