[playlist]
File1=http://stream.radio.example/preset.aac
Title1=Preset
