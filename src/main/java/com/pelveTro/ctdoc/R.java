package com.pelveTro.ctdoc;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int ColStateError=0x7f070000;
        public static final int ColStateInactive=0x7f070001;
        public static final int ColStateNormal=0x7f070002;
        public static final int ColStateWarning=0x7f070003;
        public static final int ColSwitchOff=0x7f070004;
        public static final int ColSwitchOn=0x7f070005;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int ic_action_bluetooth=0x7f020000;
        public static final int ic_action_console=0x7f020001;
        public static final int ic_action_link=0x7f020002;
        public static final int ic_action_overflow=0x7f020003;
        public static final int ic_action_speech=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int ic_sync_selected=0x7f020006;
        public static final int ic_sync_unselected=0x7f020007;
    }
    public static final class id {
        public static final int action_show_ir_list=0x7f0a0017;
        public static final int cmdSend=0x7f0a000f;
        public static final int consoleModeEnabledMenu=0x7f0a0014;
        public static final int container=0x7f0a0009;
        public static final int data=0x7f0a0000;
        public static final int deviceViewScroller=0x7f0a0011;
        public static final int devicesMenu=0x7f0a0015;
        public static final int devicesMenuGroup=0x7f0a0016;
        public static final int enableBluetooth=0x7f0a0013;
        public static final int footer=0x7f0a000b;
        public static final int header=0x7f0a000a;
        public static final int scrollValues=0x7f0a0001;
        public static final int scrollViewDiag=0x7f0a0007;
        public static final int separatorFooter=0x7f0a000c;
        public static final int separatorHeader=0x7f0a0010;
        public static final int spiCommands=0x7f0a000d;
        public static final int switchRelay1=0x7f0a0003;
        public static final int switchRelay2=0x7f0a0004;
        public static final int switchRelay3=0x7f0a0005;
        public static final int txtData=0x7f0a0002;
        public static final int txtDiag=0x7f0a0008;
        public static final int txtDiagHeading=0x7f0a0006;
        public static final int txtOutput=0x7f0a0012;
        public static final int txtSend=0x7f0a000e;
    }
    public static final class layout {
        public static final int activity_data=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int serial_main=0x7f030002;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int Seperator=0x7f060002;
    }
    public static final class xml {
        public static final int device_filter=0x7f040000;
    }
}
