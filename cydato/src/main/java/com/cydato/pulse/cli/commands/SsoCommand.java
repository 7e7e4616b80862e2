package com.cydato.pulse.cli.commands;

import picocli.CommandLine;

/**
 * {@code pulse sso ...} — manage the per-org SSO IdP configuration
 * (OIDC or SAML) for the workspace bound to the active profile.
 *
 * <p>Server endpoints: {@code GET/PUT/DELETE /api/admin/sso/idp}.</p>
 *
 * <p>On {@code set}, pass {@code --client-secret ""} to clear the secret,
 * a real value to rotate it, or {@code "***"} to preserve the previous one.</p>
 */
@CommandLine.Command(name = "sso",
        description = "Manage the per-org SSO IdP configuration (OIDC / SAML).",
        subcommands = {
                SsoGetCommand.class,
                SsoSetCommand.class,
                SsoDeleteCommand.class
        })
public final class SsoCommand implements Runnable {

    @Override
    public void run() {
        // With no subcommand, print usage listing get/set/delete and exit normally.
        new CommandLine(this).usage(System.out);
    }
}
