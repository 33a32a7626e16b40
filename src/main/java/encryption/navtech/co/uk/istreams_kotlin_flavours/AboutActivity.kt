package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    /**
     * Position in this list must match appTitles and imageIdList, and "dclog" must stay last
     * because the click handler treats the final row as the Dutchman's Log entry.
     */
    var npCodes = arrayListOf<String>(
        "np337",    //The Solent
        "np250",    //The English Channel
        "np264",    //The Channel Islands
        "np251",    //The North Sea (S)
        "np256",    //The Irish Sea
        "np257",    //Portland
        "np258",    //The Bristol Channel
        "np254",    //The West Country
        "np263",    //Lyme Bay
        "np255",    //Lands End
        "np253",    //The North Sea (E)
        "np252",    //The North Sea (NW)
        "np249",    //The Thames Estuary
        "np233",    //Dover Strait
        "np218",    //West Scotland
        "np209",    //The Orkney Islands
        "dclog"     //Dutchman's Log
    )

    var appTitles = arrayListOf<String>(
        "iStreams - The Solent",                //The Solent
        "iStreams - The English Channel",       //The English Channel
        "iStreams - The Channel Islands",       //The Channel Islands
        "iStreams - The North Sea (S)",         //The North Sea (S)
        "iStreams - The Irish Sea",             //The Irish Sea
        "iStreams - Portland",                  //Portland
        "iStreams - The Bristol Channel",       //The Bristol Channel
        "iStreams - The West Country",          //The West Country
        "iStreams - Lyme Bay",                  //Lyme Bay
        "iStreams - Lands End",                 //Lands End
        "iStreams - The North Sea (E)",         //The North Sea (E)
        "iStreams - The North Sea (NW)",        //The North Sea (NW)
        "iStreams - The Thames Estuary",        //The Thames Estuary
        "iStreams - Dover Strait",              //Dover Strait
        "iStreams - West Scotland",             //West Scotland
        "iStreams - The Orkney Islands",        //The Orkney Islands
        "Dutchman's Log"                        //Dutchman's Log
    )

    var imageIdList = arrayListOf<Int>(
        R.mipmap.np337_promo,   //The Solent
        R.mipmap.np250_promo,   //The English Channel
        R.mipmap.np264_promo,   //The Channel Islands
        R.mipmap.np251_promo,   //The North Sea (S)
        R.mipmap.np256_promo,   //The Irish Sea
        R.mipmap.np257_promo,   //Portland
        R.mipmap.np258_promo,   //The Bristol Channel
        R.mipmap.np254_promo,   //The West Country
        R.mipmap.np263_promo,   //Lyme Bay
        R.mipmap.np255_promo,   //Lands End
        R.mipmap.np253_promo,   //The North Sea (E)
        R.mipmap.np252_promo,   //The North Sea (NW)
        R.mipmap.np249_promo,   //The Thames Estuary
        R.mipmap.np233_promo,   //Dover Strait
        R.mipmap.np218_promo,   //West Scotland
        R.mipmap.np209_promo,   //The Orkney Islands
        R.mipmap.dutchlog_promo //Dutchman's Log
    )

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_text_list)
        // Full-screen is set after the content view, so the list fills the whole window.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        // The running app's own code is the suffix of its version name; leave it out of the list
        var thisApp = BuildConfig.VERSION_NAME
        thisApp = thisApp.substringAfterLast("-")
        // If the suffix is not among the codes, indexOf returns -1 and the removeAt calls below
        // throw, so every flavour's version name must end in one of these codes.
        val npIndex = npCodes.indexOf(thisApp)
        // The three lists are parallel; removing the same index from each keeps a list position
        // pointing at the matching code, title and image.
        npCodes.removeAt(npIndex)
        appTitles.removeAt(npIndex)
        imageIdList.removeAt(npIndex)

        val linearLayout: LinearLayout =
            findViewById<LinearLayout>(R.id.linearLayout)
        val list: ListView = ListView(this)
        val adapter: CustomAdapter =
            CustomAdapter(this, imageIdList.toIntArray(), appTitles.toTypedArray())

        list.setAdapter(adapter)
        linearLayout.addView(list)

        list.setOnItemClickListener(AdapterView.OnItemClickListener { parent, v, position, id ->
            // Each flavour is published as this package name plus its code, so "np250" links to
            // the package ending ".np250".
            var dest = "https://play.google.com/store/apps/details?id=encryption.navtech.co.uk.istreams_kotlin_flavours." +
                    npCodes[position]
            // After the removal the last row is still "dclog", because only a flavour code is ever
            // removed; that entry lives under a different package, so its store link is built
            // separately.
            if (position == appTitles.size -1) {
                dest = "https://play.google.com/store/apps/details?id=uk.co.navsoft.dutchlog"
            }

            val myIntent = Intent(Intent.ACTION_VIEW)
            myIntent.data = Uri.parse(dest)
            // Restricting the intent to the Play Store app means startActivity throws
            // ActivityNotFoundException on devices without it.
            myIntent.setPackage("com.android.vending")
            startActivity(myIntent)
        })
    }
}
