package im.startwork.dengke
