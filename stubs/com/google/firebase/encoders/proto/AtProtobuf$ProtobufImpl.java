// Stand-in for Firebase's AtProtobuf.ProtobufImpl, under the top-level name the files import: used only as a parameter type.
package com.google.firebase.encoders.proto;

public class AtProtobuf$ProtobufImpl {
}
