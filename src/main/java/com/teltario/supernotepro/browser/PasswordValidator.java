package com.teltario.supernotepro.browser;

import com.teltario.supernotepro.R;
import com.teltario.supernotepro.common.AppSettings;
import com.teltario.supernotepro.ui.InputValidator;

/**
 * Checks the typed passcode and toggles the hidden state of the selected notebook when it matches.
 */
final class PasswordValidator implements InputValidator {

    @SuppressWarnings("hiding")
    private final Pages pages;

    PasswordValidator(final Pages p) {
        pages = p;
    }

    /**
     * Returns 0 on success, otherwise an error string id. The input is trimmed; the stored
     * passcode is not.
     */
    @Override
    public final int validate(final String input) {
        if (!input.trim().equals(AppSettings.current.passcode)) {
            return R.string.password_invalid;
        }
        Pages.toggleHidden(pages);
        return 0;
    }

}
