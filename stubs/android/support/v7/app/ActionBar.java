// Stand-in for the support library's ActionBar (obfuscated build, names as the app calls them).
// Each member hands its work to android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the home part of the bar. */
    public void a() {
        bar.setDisplayShowHomeEnabled(true);
    }

    /** Shows the title. */
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    /** Makes the home part clickable: its clicks reach onOptionsItemSelected as android.R.id.home. */
    public void a(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Shows the Up arrow. */
    public void b(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows the logo instead of the icon. */
    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    /** Sets the title. */
    public void a(int resId) {
        bar.setTitle(resId);
    }
}
