package com.example.iichib;

import java.util.ArrayList;

/**
 * The passwords of the last cloud fetch, for a home page to write with. SocketClient calls back on
 * its receive thread with its own list, which the next fetch clears, so a copy is kept.
 */
public class CloudPasswordPack implements SocketClient.PasswordPackCallback {
    private volatile ArrayList<String> passwords = new ArrayList<>();

    @Override
    public void onPasswordReceived(ArrayList<String> passwordList) {
        passwords = new ArrayList<>(passwordList);
    }

    @Override
    public void onPasswordError(String error) {
    }

    public ArrayList<String> getPasswords() {
        return passwords;
    }
}
