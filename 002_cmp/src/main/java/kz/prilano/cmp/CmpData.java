package kz.prilano.cmp;

import kz.prilano.core.file.FileHelper;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.profile.ProfileCreator;
import kz.prilano.tumarcsp.profile.ProfileInfo;

/**
 * Основной класс для работы
 * с профайлом, полученным по заданному url
 * и для передачи распарсеных данных
 */
public abstract class CmpData {

    /**
     * Per-call state, reset by initFields.
     */
    protected String transactionId;

    /**
     * Handles use 0 to mean none. The constructor leaves them null, so initFields must run before
     * any cleanup code reads longValue().
     */
    protected Number handleKey1;

    protected Number handleKey2;

    protected Number handleProv;

    protected Integer acquireContextFlag;

    protected String profile;

    protected int profileKeySpec;

    //CA certificate
    protected byte[] caCertificate;

    //Initialization
    protected ProfileCreator profileCreator;
    protected ProfileInfo profileInfo;
    protected FileHelper fileHelper;

    protected CmpData() {
        super();

        // Default key spec, also restored by initFields. It is replaced only when the profile
        // string is not in profile form.
        this.profileKeySpec = LibraryWrapper.AT_SIGNATURE;

        this.profileCreator = new ProfileCreator();
        this.profileInfo = new ProfileInfo();
        this.fileHelper = new FileHelper();
    }

    /**
     * Resets all per-call state so one instance can serve repeated calls. Subclasses extend it and
     * must call super.
     */
    protected void initFields() {
        this.transactionId = null;

        this.handleKey1 = 0;
        this.handleKey2 = 0;
        this.handleProv = 0;

        this.acquireContextFlag = 0;

        this.caCertificate = null;

        this.profile = null;
        this.profileKeySpec = LibraryWrapper.AT_SIGNATURE;
    }

    /**
     * Get the transaction identification
     * <p/>
     *
     * @return transaction-id or null
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Get request
     * key 1 or response
     *
     * @return key handle
     */
    public Number getHandleKey1() {
        return handleKey1;
    }

    /**
     * Get verification
     * key 2
     *
     * @return key handle
     */
    public Number getHandleKey2() {
        return handleKey2;
    }

    /**
     * Get Provider
     *
     * @return provider handle
     */
    public Number getHandleProv() {
        return handleProv;
    }

    /**
     * Get acquire Context flag
     *
     * @return acquireContextFlag
     */
    public Integer getAcquireContextFlag() {
        return acquireContextFlag;
    }

    /**
     * Get CA Certificate
     *
     * @return caCertificate
     */
    public byte[] getCaCertificate() {
        return caCertificate;
    }

    /**
     * Get Profile
     *
     * @return Profile
     */
    public String getProfile() {
        return profile;
    }

    /**
     * Get ProfileKeySpec
     *
     * @return profileKeySpec
     */
    public int getProfileKeySpec() {
        return profileKeySpec;
    }
}
