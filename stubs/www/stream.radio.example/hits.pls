[playlist]
NumberOfEntries=1
File1=http://stream.radio.example/hits.aac
Title1=Seoul Hits
Length1=-1
Version=2
