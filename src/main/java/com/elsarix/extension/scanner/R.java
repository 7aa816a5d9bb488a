package com.elsarix.extension.scanner;

public final class R
{
    private R() {}



    public static final class id
    {
        private id() {}


        public static int cameraPreview     = 0x7f0a007b;
        public static int cancelText        = 0x7f0a007c;
        public static int headingText       = 0x7f0a0120;
        public static int messageText       = 0x7f0a014d;
        public static int overlayLayout     = 0x7f0a0162;
        public static int previewView       = 0x7f0a0178;

    }

    public static final class layout
    {
        private layout() {}


        public static int scanner_view          = 0x7f0d0061;
        public static int scanner_view_camerax  = 0x7f0d0062;
    }

    public static final class string
    {
        private string() {}


        public static int scanner_extensionid   = 0x7f1100a6;

    }

    public static final class style
    {
        private style() {}


        public static int ScannerActivityTheme  = 0x7f1200ea;

    }
}
