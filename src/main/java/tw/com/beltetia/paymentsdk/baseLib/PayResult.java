/*
 * Immutable serializable holder for a payment outcome: an HTTP status code, an error code and a
 * token ID, all set once in the constructor and exposed only through getters.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import java.io.Serializable;

public class PayResult implements Serializable {

    private static final long serialVersionUID = -4446710293158684633L;
    private int HttpStatus;
    private String ErrorCode;
    private String TokenID;

    public PayResult(int result, String errorCode, String tokenid) {
        this.HttpStatus = result;
        this.ErrorCode = errorCode;
        this.TokenID = tokenid;
    }

    public String getErrorCode() {
        return ErrorCode;
    }

    public int getHttpStatus() {
        return HttpStatus;
    }

    public String getTokenID() {
        return TokenID;
    }
}
