package app.brarolor.android.backup.ui

/** One backup vendor's settings screen state; its members come with the device backup part. */
class DeviceBackupSettingsFlow
