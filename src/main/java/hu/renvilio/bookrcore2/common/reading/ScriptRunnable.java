/*
 * A Runnable, so the script can be posted to run later. Any Exception from evaluateScript, not
 * only one kind, switches to loadScript.
 */
package hu.renvilio.bookrcore2.common.reading;

/**
 * Evaluates the script, or loads it as a javascript: URL where evaluating throws.
 */
class ScriptRunnable implements Runnable {
    private final BookWebView webView;
    private final String script;

    ScriptRunnable(BookWebView webView, String script) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public void run() {
        try {
            webView.evaluateScript(script);
        } catch (Exception ex) {
            webView.loadScript(script);
        }
    }
}
