package com.lorrelio.activity

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorrelio.R
import com.lorrelio.adapter.AcknowledgmentItemAdapter
import com.lorrelio.extensions.slideClose

import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20
import de.psdev.licensesdialog.licenses.MITLicense
import de.psdev.licensesdialog.model.Notice
import de.psdev.licensesdialog.model.Notices

class AcknowledgmentsActivity : LorreLioActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must contain the R.id.recycler view looked up below, or the property accesses
        // on recycler throw.
        setContentView(R.layout.activity_acknowledgments)

        setupToolbar(true, false, R.string.acknowledgments)

        // Entries reach the adapter in the order they are added here. The current order is
        // alphabetical by library name, with case ignored.
        val notices = Notices()
        notices.addNotice(Notice("Android Image Cropper", "https://github.com/ArthurHub/Android-Image-Cropper", "Copyright 2016, Arthur Teplitzki, 2013, Edmodo, Inc.", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("Android-RobotoTextView", "https://github.com/johnkil/Android-RobotoTextView", "Copyright 2014 Evgeny Shishkin", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("AndroidSVG", "https://bigbadaboom.github.io/androidsvg", "", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("Badger", "https://github.com/v2rc/Badger", "Copyright (C) 2016 volders GmbH with <3 in Berlin", ApacheSoftwareLicense20()))
        // The license object decides which license text goes with the notice. Only
        // ApacheSoftwareLicense20 and MITLicense appear in this list.
        notices.addNotice(Notice("Bouncy Castle", "https://www.bouncycastle.org/latest_releases.html", "Copyright (c) 2000 - 2017 The Legion of the Bouncy Castle Inc. (https://www.bouncycastle.org)", MITLicense()))
        notices.addNotice(Notice("CropImageView", "https://github.com/cesards/CropImageView", "Copyright (c) 2016 César Díez Sánchez", MITLicense()))
        notices.addNotice(Notice("Disk LRU Cache", "https://github.com/JakeWharton/DiskLruCache", "Copyright 2012 Jake Wharton\nCopyright 2011 The Android Open Source Project", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("EventBus", "https://github.com/greenrobot/EventBus", "Copyright (C) 2012-2017 Markus Junginger, greenrobot (http://greenrobot.org)", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("Firebase", "https://firebase.google.com", "", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("Glide", "https://github.com/bumptech/glide", "Copyright 2014 Google, Inc. All rights reserved.", MITLicense()))
        notices.addNotice(Notice("google-gson", "https://github.com/google/gson", "Copyright 2008 Google Inc.", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("LicensesDialog", "https://github.com/PSDev/LicensesDialog", "Copyright 2013-2017 Philip Schiffer", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("MaterialEditText", "https://github.com/rengwuxian/MaterialEditText", "Copyright 2014 rengwuxian", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("MissMe", "https://github.com/Livin21/MissMe", "Copyright (c) 2018.  Livin.", MITLicense()))
        notices.addNotice(Notice("multiline-collapsingtoolbar", "https://github.com/opacapp/multiline-collapsingtoolbar", "Original copyright (C) 2015 The Android Open Source Project\nModifications copyright (C) 2015 Johan von Forstner, Raphael Michel", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("OkHttp", "https://github.com/square/okhttp", "", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("PagingListView", "https://github.com/nicolasjafelle/PagingListView", "Copyright 2013 Nicolas Jafelle", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("PubNub Java-based SDK", "https://github.com/pubnub/java", "Copyright (c) 2013 PubNub Inc.", MITLicense()))
        notices.addNotice(Notice("StickyListHeaders", "https://github.com/emilsjolander/StickyListHeaders", "", ApacheSoftwareLicense20()))
        notices.addNotice(Notice("VolleyPlus", "https://github.com/DWorkS/VolleyPlus", "Copyright 2017 Hari Krishna Dulipudi\nCopyright (C) 2011 The Android Open Source Project", ApacheSoftwareLicense20()))

        val recycler = findViewById<RecyclerView>(R.id.recycler)
        val layoutManager = LinearLayoutManager(this)
        // VERTICAL is already the LinearLayoutManager default, so this line only makes the
        // direction explicit.
        layoutManager.orientation = RecyclerView.VERTICAL

        recycler.layoutManager = layoutManager
        // notices.notices is the list built above, handed over together with this activity as the
        // adapter's context.
        recycler.adapter = AcknowledgmentItemAdapter(this, notices.notices)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // slideClose runs after the default back handling, so its slide transition goes with this
        // screen's exit.
        slideClose()
    }
}
