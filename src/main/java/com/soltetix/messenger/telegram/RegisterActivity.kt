package com.soltetix.messenger.telegram

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import app.telegram.BaseInputActivity
import app.wifidirect.DialogClickListener
import bindings.PairBinding
import com.soltetix.messenger.R

/**
 * Registration of a new Telegram user: first and last name. The button shows the terms of
 * service (EXTRA_TERMS) for confirmation before RegisterUser is sent.
 */
class RegisterActivity : BaseInputActivity() {

    lateinit var binding: PairBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        binding = PairBinding(
            findViewById<Toolbar>(R.id.toolbar).parent as ConstraintLayout,
            findViewById(R.id.editFirstName),
            findViewById(R.id.editLastName),
            findViewById(R.id.btnRegister),
            findViewById(R.id.progressBar)
        )
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val terms = intent.getStringExtra("com.soltetix.messenger.telegram.EXTRA_TERMS") ?: ""
        binding.button.setOnClickListener(DialogClickListener(binding, 11, this, terms))
    }
}
