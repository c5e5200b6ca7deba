// Declares the framework's Intent as a parcelable so ImageSharingInterface.aidl can import it;
// aidl makes no Java from this file.
package android.content;

parcelable Intent;
