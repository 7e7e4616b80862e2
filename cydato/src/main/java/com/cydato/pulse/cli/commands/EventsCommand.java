package com.cydato.pulse.cli.commands;

import picocli.CommandLine;
import picocli.CommandLine.Command;

/**
 * {@code pulse events} — send events to a deployed app's ingress, publish onto a topic,
 * or tail a topic.
 */
@Command(name = "events", description = "Send events to an app ingress, publish onto a topic, or tail a topic.",
         subcommands = { EventsSendCommand.class, EventsPublishCommand.class, EventsTailCommand.class })
public final class EventsCommand implements Runnable {
    // Bare `pulse events` with no subcommand prints usage listing send, publish and tail, and
    // exits normally.
    @Override public void run() {
        new CommandLine(new EventsCommand()).usage(System.out);
    }
}
