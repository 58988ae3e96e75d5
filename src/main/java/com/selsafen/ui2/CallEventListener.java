package com.selsafen.ui2;

import org.zoolu.b.f.e;

/** The screens that take the answer to an opcode request. */
public interface CallEventListener {
    void onOpcodeResponse(e response);

    void onOpcodeTimeout();

    void onOpcodeFailure();
}
