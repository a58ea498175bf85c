package com.dorsavik.mobilealg;

import androidx.annotation.NonNull;

import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

// Takes an amount off a balance ("sold") in a transaction on its value as it stands then, or aborts where the
// balance is missing or short of it; the caller's onComplete says what follows
public abstract class debit implements Transaction.Handler {

    private final int amount;

    public debit(int amount) {
        this.amount = amount;
    }

    @NonNull
    @Override
    public Transaction.Result doTransaction(@NonNull MutableData sold) {
        String now = (String) sold.getValue();
        if (now == null || Integer.parseInt(now) < amount) {
            return Transaction.abort();
        }
        sold.setValue(Integer.toString(Integer.parseInt(now) - amount));
        return Transaction.success(sold);
    }
}
