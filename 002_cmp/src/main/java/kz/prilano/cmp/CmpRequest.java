/*
 * Shared driver for building CMP requests. createRequest reads and checks the parameter map, makes
 * sure a named profile exists, opens the CSP context in handleProv, works out the key spec and
 * then calls the subclass's create to fill this.request. It then imports that request to read its
 * transaction id. Its finally block destroys handleKey1 and handleKey2 and releases handleProv, so
 * subclasses can leave those handles open.
 */
package kz.prilano.cmp;

import java.util.Map;

import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Основной класс для работы
 * с профайлом, полученным по заданному url
 * и для передачи распарсеных данных
 */
public abstract class CmpRequest extends CmpData {

    protected byte[] request;

    //Server certificate
    protected byte[] serverCertificate;

    protected CmpRequest() {
        super();
    }

    /**
     * Get the request
     * to send to CA for sign
     *
     * @return request or null
     */
    public byte[] getRequest() {
        return request;
    }

    /**
     * Get the Server Certificate
     *
     * @return serverCertificate or null
     */
    public byte[] getServerCertificate() {
        return this.serverCertificate;
    }

    protected void initFields() {
        super.initFields();
        this.request = null;
        this.serverCertificate = null;
    }

    public byte[] createRequest(Map params) {
        try {
            // Must run first. The constructor leaves the handle fields null and the finally block
            // calls longValue on them; zeroed handles keep cleanup from failing and from touching
            // handles left by an earlier call.
            initFields();
            //mandatory
            this.profile = (String) params.get("profile");
            // Null, empty or whitespace-only profiles are rejected.
            if (this.profile == null || this.profile.trim().length() == 0) {
                throw new NullPointerException("parameter profile is required");
            }
            // Optional; create skips it when it is null or empty.
            this.serverCertificate = (byte[]) params.get("serverCertificate");
            //mandatory
            this.acquireContextFlag = (Integer) params.get("acquireContextFlag");
            if (this.acquireContextFlag == null) {
                throw new NullPointerException("parameter acquireContextFlag is required");
            }

            boolean profileChecking = ProfileParams.isProfile(this.profile);
            if (profileChecking) {
                try {
                    // Failures while checking or creating the profile are only logged. The call
                    // then goes on to acquire the context, which reports any real problem.
                    Boolean profileExists = this.profileInfo.isProfileExists(this.profile);
                    // The profile is auto-created only when it is missing and the acquire flag is
                    // not CRYPT_VERIFYCONTEXT.
                    if ((profileExists == null || !profileExists.booleanValue())
                            && this.acquireContextFlag.intValue() != LibraryWrapper.CRYPT_VERIFYCONTEXT) {
                        System.out.println("Profile \"" + this.profile + "\" is not exists. Try to create");
                        this.profile = ProfileParams.getProfileName(this.profile.trim(), false);
                        this.profileCreator.createProfile(this.profile,
                                "file",
                                this.profile, "",
                                this.fileHelper.getDefaultKeysPath(),
                                "bin",
                                LibraryWrapper.ALG_RSA_1536_EXCH,
                                LibraryWrapper.DEFAULT_ALG_SIGN);
                        System.out.println("Profile \"" + this.profile + "\" created");
                    }
                } catch (Exception e) {
                    System.err.println("Cannot create profile: " + this.profile);
                    e.printStackTrace();
                }
                // The name is normalised for acquisition whether or not a profile was just
                // created.
                this.profile = ProfileParams.getProfileName(this.profile, true);
            }
            this.handleProv = TumarCspFunctions.cpAcquireContext(this.profile, this.acquireContextFlag, LibraryWrapper.PV_TABLE);

            if (!profileChecking) {
                // Only non-profile names have their key spec looked up; profiles keep the
                // AT_SIGNATURE value set by initFields.
                this.profileKeySpec = this.profileInfo.getKeySpec(this.profile, this.acquireContextFlag);
            }

            //make request
            this.create(params);

            //get transaction Id
            if (this.handleKey1.intValue() != 0) {
                // The key handle that create left in handleKey1 is released before the field is
                // reused for the imported request.
                TumarCspFunctions.cpDestroyKey(this.handleProv,
                        this.handleKey1);
            }
            this.handleKey1 = TumarCspFunctions.cpImportKey(this.handleProv,
                    request,
                    request.length,
                    0,
                    0);
            // Importing the finished request lets the CSP parse it, so the transaction id can be
            // read back as KP_CMP_TRANS_ID. The bytes are decoded with the platform default
            // charset.
            byte[] transId = TumarCspFunctions.cpGetKeyParamData(this.handleProv, this.handleKey1, LibraryWrapper.KP_CMP_TRANS_ID, 0);
            this.transactionId = new String(transId);
        } finally {
            // Destroy key
            if (this.handleKey1.longValue() != 0L) {
                // Cleanup runs on both success and failure, and a zero handle means it was never
                // obtained. Keys are destroyed before their context is released.
                TumarCspFunctions.cpDestroyKey(this.handleProv, this.handleKey1);
            }
            if (this.handleKey2.longValue() != 0L) {
                TumarCspFunctions.cpDestroyKey(this.handleProv, this.handleKey2);
            }
            if (this.handleProv.longValue() != 0L) {
                TumarCspFunctions.cpReleaseContext(this.handleProv, 0);
            }
        }
        return this.request;
    }

    /**
     * Implementations must set this.request and may leave handleKey1 and handleKey2 open for
     * createRequest's cleanup. createRequest ignores the returned value and returns this.request.
     */
    protected abstract byte[] create(Map params);
}
