package com.fenroLix.Utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CifradoTest {

    @Rule
    public TemporaryFolder files = new TemporaryFolder();

    /** The saved login as LoginFragment writes it and SplashActivity reads it back. */
    @Test
    public void savedLoginRoundTripsThroughTheStoredRawKey() throws Exception {
        SecretKey key = KeyGenerator.getInstance("DESede").generateKey();
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        byte[] raw = ((DESedeKeySpec) factory.getKeySpec(key, DESedeKeySpec.class)).getKey();
        File settings = files.newFile("settings.dat");
        File ciphertext = new File(files.getRoot(), "ciphertext");
        Files.write(settings.toPath(), "600111222\nsecret".getBytes("UTF-8"));

        new Cifrado(key).cifrar(new FileInputStream(settings), new FileOutputStream(ciphertext));
        settings.delete();

        SecretKey readBack = factory.generateSecret(new DESedeKeySpec(raw));
        new Cifrado(readBack).descifrar(new FileInputStream(ciphertext), new FileOutputStream(settings));
        assertEquals("600111222\nsecret", new String(Files.readAllBytes(settings.toPath()), "UTF-8"));
    }

    @Test
    public void aWrongKeyGivesNoPlainText() throws Exception {
        File ciphertext = files.newFile("ciphertext");
        new Cifrado(KeyGenerator.getInstance("DESede").generateKey()).cifrar(
                new java.io.ByteArrayInputStream("600111222\nsecret".getBytes("UTF-8")), new FileOutputStream(ciphertext));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Cifrado(KeyGenerator.getInstance("DESede").generateKey()).descifrar(new FileInputStream(ciphertext), out);
        assertEquals(false, out.toString("UTF-8").contains("600111222\nsecret"));
    }
}
