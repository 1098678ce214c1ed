package com.fenroLix.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Encrypts and decrypts whole streams with Triple-DES. Both directions use the same
 * transformation, so what cifrar writes descifrar gives back with the same key.
 */
public class Cifrado {

    private static final String TRANSFORMACION = "DESede/ECB/PKCS5Padding";

    private SecretKey key;

    public Cifrado(SecretKey key) {
        this.key = key;
    }

    public void cifrar(InputStream in, OutputStream out) {
        procesar(Cipher.ENCRYPT_MODE, in, out);
    }

    public void descifrar(InputStream in, OutputStream out) {
        procesar(Cipher.DECRYPT_MODE, in, out);
    }

    /**
     * Reads all of in and writes the result to out only when the whole input went through the
     * cipher, so a null key or a bad input leaves out empty. Both streams are closed on return.
     */
    private void procesar(int modo, InputStream in, OutputStream out) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMACION);
            cipher.init(modo, key);
            ByteArrayOutputStream resultado = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int leidos;
            while ((leidos = in.read(buffer)) != -1) {
                byte[] parte = cipher.update(buffer, 0, leidos);
                if (parte != null) {
                    resultado.write(parte);
                }
            }
            resultado.write(cipher.doFinal());
            out.write(resultado.toByteArray());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
