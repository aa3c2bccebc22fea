/*
 * Stand-in for an NFC tag, a device, for tests and tries under Robolectric, which has no tag: a
 * writable NDEF tag of a chosen size, or one whose writes fail, that keeps the message written to it.
 */
package host;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NfcTagStandIn implements InvocationHandler {
    public final Tag tag;
    /** The message written to the tag, null until a write succeeds. */
    public NdefMessage written;
    private final boolean failing;

    public NfcTagStandIn(int maxSize, boolean failing) {
        this.failing = failing;
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, this);
        tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{extras}, 1, 0L, service);
        tag.setConnectedTechnology(TagTechnology.NDEF);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("ndefWrite")) {
            if (failing) {
                return -1;
            }
            written = (NdefMessage) args[1];
            return 0;
        }
        Class<?> type = method.getReturnType();
        if (type == boolean.class) {
            return true;
        }
        return type == int.class ? 0 : null;
    }
}
