#!/bin/sh
groupadd -f GROUP_NAME
id USER_NAME >/dev/null 2>&1 || useradd -m -g GROUP_NAME -s /bin/bash USER_NAME
echo 'USER_NAME:USER_PASSWORD' | chpasswd
