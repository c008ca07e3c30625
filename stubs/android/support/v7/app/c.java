package android.support.v7.app;

/**
 * Stand-in for the shrunk name of the support library's AppCompatActivity, which it extends.
 * f().b() hides the action bar where the theme gives one.
 */
public class c extends AppCompatActivity {

    public Bar f() {
        return new Bar();
    }

    public class Bar {
        public void b() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }
}
