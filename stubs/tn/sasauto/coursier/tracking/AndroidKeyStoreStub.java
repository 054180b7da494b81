/*
 * Registers an AndroidKeyStore provider whose AES keys live in a static in-memory map, emptied by
 * install, so keys vanish between runs, unlike the device keystore, which keeps them.
 */
package tn.sasauto.coursier.tracking;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the device's AndroidKeyStore, which Robolectric lacks: its AES KeyGenerator keeps
 * each key in memory under the spec's alias, for its KeyStore to hand out. Tests install it.
 */
public final class AndroidKeyStoreStub extends Provider {

    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Replaces any earlier one, with no keys. */
    static void install() {
        KEYS.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStub());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { spec = (KeyGenParameterSpec) p; }
        @Override protected void engineInit(SecureRandom r) { no(); }
        @Override protected void engineInit(int size, SecureRandom r) { no(); }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            // A plain SecretKeySpec, so getEncoded returns the key bytes, unlike Android keystore
            // keys, whose material cannot be exported; the spec's purposes and modes are ignored.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
        @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
        @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
        @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineLoad(InputStream in, char[] p) {}
        @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
        @Override public Certificate engineGetCertificate(String a) { return null; }
        @Override public Date engineGetCreationDate(String a) { return null; }
        @Override public boolean engineIsCertificateEntry(String a) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { no(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { no(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { no(); }
        @Override public void engineStore(OutputStream out, char[] p) { no(); }
    }

    private static void no() { throw new UnsupportedOperationException(); }
}
