/*
 * Shows the help or about page, chosen by the help_name extra, as HTML read from a raw resource
 * and rendered into a text view.
 */
package fennevio.apps.rootcallblocker.beta;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_activity);
        String pageName = this.getIntent().getStringExtra("help_name");

        // Without the extra, the layout is shown empty and the close button gets no listener.
        if (pageName != null)
        {
            TextView text = (TextView) findViewById(R.id.help_text);
            findViewById(R.id.button_close).setOnClickListener(new TextCloseListener(this));

            InputStream is = null;

            // Only "help.html" and "about.html" select a resource.
            if (pageName.equals("help.html"))
                is = this.getResources().openRawResource(R.raw.help);

            if (pageName.equals("about.html"))
                is = this.getResources().openRawResource(R.raw.about);

            StringBuilder sb = new StringBuilder();
            // try-with-resources closes the reader and the raw stream even when reading fails.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is)))
            {
                String line;
                while ((line = br.readLine()) != null)
                {
                    // readLine drops line breaks, so lines are joined directly, and HTML tags
                    // rather than newlines must carry the page's layout.
                    sb.append(line);
                }
                text.setText(Html.fromHtml(sb.toString()));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
