package uk.solbenor.android
