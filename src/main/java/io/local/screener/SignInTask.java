/*
 * Makes one sign-in request and stores the returned session. Both kinds start from
 * MemberApi.device's payload and add the identifier, secret and platform before posting. Only
 * after a reply arrives do they call MemberApi.keep while holding the SIGNING_IN lock. The same
 * reply is then returned to the SignInDone that lands it.
 */
package io.local.screener;

import org.json.JSONObject;

/** The two sign-in requests: {@code kind} 0 posts sign-in with email and
 *  password, anything else posts sign-in/code with phone and code. The
 *  answer is kept as the session under the sign-in lock.
 */
public final class SignInTask implements MemberApi.Task {
    private final int kind;
    private final Screen owner;
    private final String id;
    private final String secret;

    /**
     * id is the email for kind 0 and the phone number otherwise; secret is the password or the
     * code's digits.
     */
    public SignInTask(Screen owner, String id, String secret, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.id = id;
        this.secret = secret;
    }

    @Override
    public Object run() throws MemberApi.Problem {
        switch (kind) {
            case 0: {
                MainActivity activity = owner.activity;
                JSONObject payload = MemberApi.device(activity);
                try {
                    payload.put("email", id).put("password", secret).put("platform", "android");
                } catch (Exception e) {}
                JSONObject r = MemberApi.send(activity, "POST", "sign-in", payload, null, null);
                // The session is stored only when send returned without throwing, so a failed
                // sign-in keeps nothing.
                synchronized (MemberApi.SIGNING_IN) {
                    MemberApi.keep(activity, r);
                    return r;
                }
            }
            default: {
                MainActivity activity = owner.activity;
                JSONObject payload = MemberApi.device(activity);
                try {
                    payload.put("phone", id).put("code", secret).put("platform", "android");
                } catch (Exception e) {}

                // A cant_check answer is retried up to twice, two seconds apart.
                JSONObject result = null;
                int retries = 0;
                // The loop ends on a reply or a thrown problem: three cant_check answers in a row
                // throw after three tries and about four seconds of waiting.
                while (result == null) {
                    try {
                        result = MemberApi.send(activity, "POST", "sign-in/code", payload, null, null);
                    } catch (MemberApi.Problem p) {
                        if ("cant_check".equals(p.code) && retries < 2) {
                            retries++;
                            try { Thread.sleep(2000); }
                            catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw p; }
                        } else {
                            throw p;
                        }
                    }
                }
                synchronized (MemberApi.SIGNING_IN) {
                    MemberApi.keep(activity, result);
                    return result;
                }
            }
        }
    }
}
