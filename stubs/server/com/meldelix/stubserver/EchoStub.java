// Stand-in for the game's servers (not rebuilt): plain replies for the request stack's HTTP.
package com.meldelix.stubserver;

import java.nio.charset.StandardCharsets;

/**
 * /echo/... answers 200 with "<METHOD> <path>" on the first line and the body it got after it;
 * /status/<code> answers with that status and the code as its body.
 */
final class EchoStub {
    private EchoStub() {
    }

    static void install(StubServer s) {
        s.route("/echo/", r -> {
            byte[] head = (r.method + " " + r.path + "\n").getBytes(StandardCharsets.UTF_8);
            byte[] body = new byte[head.length + r.body.length];
            System.arraycopy(head, 0, body, 0, head.length);
            System.arraycopy(r.body, 0, body, head.length, r.body.length);
            return StubServer.Reply.of(200, "text/plain; charset=utf-8", body);
        });
        s.route("/status/", r -> {
            String code = r.path.substring("/status/".length());
            return StubServer.Reply.text(Integer.parseInt(code), code);
        });
    }
}
