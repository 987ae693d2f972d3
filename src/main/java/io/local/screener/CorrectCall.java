package io.local.screener;

import org.json.JSONObject;

/** Posts a correction for a call and reopens its voicemail with the outcome. */
final class CorrectCall implements MemberApi.Task, MemberApi.Done {
    private final VoicemailScreen screen;
    private final JSONObject voicemail;

    CorrectCall(VoicemailScreen screen, JSONObject voicemail) {
        this.screen = screen;
        this.voicemail = voicemail;
    }

    @Override public Object run() throws MemberApi.Problem {
        return MemberApi.post(screen.a, "calls/correct", voicemail);
    }

    @Override public void done(Object result, MemberApi.Problem problem) {
        JSONObject res = (JSONObject) result;
        if (problem != null) {
            screen.openVoicemail(voicemail, problem.getMessage());
            return;
        }
        // Let the member undo the correction from the bar.
        UndoBar.offer(res);
        screen.undo.refresh();
        screen.openVoicemail(voicemail, Screen.str(res, "message"));
    }
}
