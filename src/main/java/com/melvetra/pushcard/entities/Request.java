package com.melvetra.pushcard.entities;

/**
 * One backend call as shown on the debug screen.
 */
public class Request {

    private final String path;
    private final String body;
    private final String answer;

    public Request(String path, String body, String answer) {
        this.path = path;
        this.body = body;
        this.answer = answer;
    }

    @Override
    public String toString() {
        return path + " " + body + "\n-> " + answer;
    }
}
