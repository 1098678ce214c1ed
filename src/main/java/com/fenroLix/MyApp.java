package com.fenroLix;

import android.app.Application;

/**
 * Holds the logged-in client for the whole process. Every field starts null, and null means
 * "not logged in".
 */
public class MyApp extends Application {

    private String tel;
    private String pin;
    private String empresa;
    private String nombre;
    private String avatar;

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Logout: all five values go back to null.
     */
    public void clear() {
        tel = null;
        pin = null;
        empresa = null;
        nombre = null;
        avatar = null;
    }
}
