package kz.prilano.crypto.pcsc.safenet;

import kz.prilano.crypto.pcsc.AppletToken;
import kz.prilano.crypto.pcsc.ResponceCard;
import kz.prilano.crypto.pcsc.android.CardException;

/**
 * Токен SafeNet. 64-байтный хэш карта принимает в обратном порядке байт, 128-байтную подпись
 * отдаёт половинами в обратном порядке; ECGOST3410Signer учитывает и то и другое.
 */
public class TokenSafeNet extends AppletToken {
    // Proprietary (unregistered, category F) AID: F0 "SAFENET".
    private static final byte[] AID = {(byte) 0xF0, 0x53, 0x41, 0x46, 0x45, 0x4E, 0x45, 0x54};

    public TokenSafeNet(String reader) throws CardException {
        super(reader, AID);
    }

    public ResponceCard selectAplet() throws CardException {
        return select();
    }
}
